/*
 * Starts the headless XC server on a free loopback port and checks it end to end over HTTP: the
 * player API, get.php and xmltv.php, the boss.php console, the keyed /api/v1 users API, sync and
 * reload, and Link Restore. A loopback HttpServer serves an M3U playlist and imitates Dropbox's
 * file calls, and an HTTPS host serves a backup zip. Their handlers read static fields such as
 * playlist, remoteLock, cloudBackup and backupFile on each request, so a test changes what they
 * serve by setting those fields. Tests share one server, its database and its users.
 * OrderAnnotation runs Order(1) first, Order(2) next, the tests without an order in between, and
 * the Order(Integer.MAX_VALUE) restore last.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.github.mivivia.iptvboss.HeadlessBootstrap;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.*;

/** The XC server as XCServerHeadlessMain starts it, on a free loopback port, over a layout synced from an M3U. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XCServerTest {
    /**
     * One mapper parses every JSON response body in the class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The console admin's password, used for setup, for each sign-in and for the stand-alone
     * second-factor check.
     */
    private static final String PASSWORD = "correct-horse-battery";
    /**
     * Serves the playlist and the imitation Dropbox calls; its port is also in every stream URL of
     * the playlist.
     */
    private static HttpServer upstream;
    /**
     * Scheme, loopback address and reserved port of the XC server; get and post put it in front of
     * each path.
     */
    private static String base;
    /**
     * The player password the server generated for USER1, read once the server is running.
     */
    private static String user1Password;
    /**
     * Prefix of every stream URL in the playlist; the redirect test expects this prefix plus
     * "news1.ts" as its Location.
     */
    private static String streamsUrl;
    /**
     * Read again on each /list.m3u request, so text appended here reaches the next source sync.
     */
    private static String playlist;
    /**
     * HTTPS host that serves backupFile at /backup.zip for Link Restore.
     */
    private static HttpsServer backupHost;
    /**
     * The backup zip served by backupHost; it is read at request time, so it must be set before a
     * restore asks for it.
     */
    private static Path backupFile;
    private static volatile String remoteLock; // a file of the in-test Dropbox: the shared sync lock
    private static volatile Path cloudBackup; // and its one IPTVBossSync backup, made at cloudBackupTime
    /**
     * Goes into the backup's name as IPTVBossSync-<time>.zip in list_folder replies; the restore
     * test sets it to 1000 and then 3000 so that the cloud copy is older, then newer, than the
     * linked backup's syncTime of 2000.
     */
    private static volatile long cloudBackupTime;

    /**
     * Starts the upstream hosts first, because the source sync below fetches the playlist from
     * them. Next it writes server_info.json into a new home folder and initializes the server
     * process. It then builds a source and a layout the way the GUI does, starts the XC server,
     * and gives USER1 the layout.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from getAddress.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The chained assignment fills both the local used to build the playlist and the field the
        // tests compare against.
        String streams = streamsUrl = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/";
        // Three channels in two groups; the player test expects categories News then Sports and
        // three streams.
        playlist = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"news1\" group-title=\"News\",News One\n" + streams + "news1.ts\n"
                + "#EXTINF:-1 tvg-id=\"news2\" group-title=\"News\",News Two\n" + streams + "news2.ts\n"
                + "#EXTINF:-1 tvg-id=\"sport1\" group-title=\"Sports\",Sport One\n" + streams + "sport1.ts\n";
        // Builds the reply from the playlist field on every call, so an appended entry is served
        // without restarting the host.
        upstream.createContext("/list.m3u", exchange -> {
            byte[] m3u = playlist.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which is what sendResponseHeaders needs as the
            // body size.
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        // Dropbox's list, download and delete of the sync lock and the sync backups
        upstream.createContext("/2/files/", exchange -> {
            // Reads remoteLock into a local once, so the reply and the delete decision below see
            // the same value even if a test changes the field during the call.
            String call = exchange.getRequestURI().getPath(), lock = remoteLock;
            // String.valueOf turns a missing header into the text "null", so contains never sees
            // null; a call whose argument names an IPTVBossSync file gets the backup zip's bytes.
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).contains("IPTVBossSync")) {
                exchange.sendResponseHeaders(200, Files.size(cloudBackup));
                Files.copy(cloudBackup, exchange.getResponseBody());
                exchange.close();
                return;
            }
            // Each entry is written with a trailing comma and the last one is stripped below. With
            // both present this gives
            // {"name":"shared-write-lock.json"},{"name":"IPTVBossSync-1000.zip"} inside the
            // entries array.
            String entries = (lock == null ? "" : "{\"name\":\"shared-write-lock.json\"},")
                    + (cloudBackup == null ? "" : "{\"name\":\"IPTVBossSync-" + cloudBackupTime + ".zip\"},");
            // The reply is chosen by the path's ending: /download returns the lock's JSON text,
            // /list_folder returns the listing, and any other call returns "{}".
            byte[] reply = (call.endsWith("/download") ? lock : call.endsWith("/list_folder") ? "{\"entries\":["
                    + entries.replaceAll(",$", "") + "],\"has_more\":false}" : "{}").getBytes();
            // Only a /delete_v2 call clears the lock; the force-clear test checks for that with
            // assertNull(remoteLock).
            remoteLock = call.endsWith("/delete_v2") ? null : lock;
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        upstream.start();
        // trustedHttpsHost also installs its TLS context as the JVM default, so HTTPS clients in
        // this process that use the default context accept the self-signed host.
        backupHost = trustedHttpsHost();
        // The handler opens backupFile on each request; a request that arrives while it is still
        // null cannot be served.
        backupHost.createContext("/backup.zip", exchange -> {
            exchange.sendResponseHeaders(200, Files.size(backupFile));
            Files.copy(backupFile, exchange.getResponseBody());
            exchange.close();
        });
        backupHost.start();

        // A new home folder per run, so settings, database, output and logs start empty.
        Path home = Files.createTempDirectory("iptvboss-xc");
        int port;
        // Binding port 0 and closing the socket reserves a free port number that the XC server is
        // then configured to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // server_info.json fixes the URL and port; the settings test expects the console to report
        // this override as active and the URL as not editable.
        Files.writeString(home.resolve("server_info.json"),
                "{\"server_url\":\"http://127.0.0.1\",\"server_port\":" + port + ",\"include_port\":true}");
        // The home property is set before initializeServerProcess, which reads it.
        System.setProperty("iptvboss.home", home.toString());
        // Passes the bind address the way the command line would; the assertion checks that it was
        // stored as the iptvboss.xc.bindAddress property.
        HeadlessBootstrap.initializeServerProcess(new String[]{"-xc-bind-address", "127.0.0.1"});
        assertEquals("127.0.0.1", System.getProperty("iptvboss.xc.bindAddress"));

        // What the GUI does for a new M3U source and a new layout filled from it
        Source source = IPTVBoss.getDatabase().addNewSource("Local", "m3u", "", "", "http://127.0.0.1:"
                        + upstream.getAddress().getPort() + "/list.m3u", null, false, false, "", true, 7, "", false,
                0, 0, "", "", "0xffffffff", "0x000000ff", false, false, false, "", false, false, false, "", "");
        // The source's category and channel tables are created before the source is registered and
        // synced.
        IPTVBoss.getDatabase().createCategoriesTable(source);
        IPTVBoss.getDatabase().createChannelsTable(source);
        IPTVBoss.getSourceManager().addSource(source, false);
        // Fetches /list.m3u from upstream into the source's tables; the upstream host has to be
        // running by now.
        source.sync(false, true, () -> false);
        // The name and file names are relied on later: output/Main.m3u, Main_<user>.m3u, and
        // Main/Main.xml in a cloud folder.
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), "Main");
        layout.setM3uFileName("Main.m3u");
        layout.setEpgFileName("Main.xml");
        // Output goes under the main folder's output directory, where later tests write and delete
        // files.
        layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output");
        layout.setNewSourceCategories(new ArrayList<>());
        // Enables the layout for the XC server.
        layout.setXCEnabled(true);
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        // The channel data that addSourceToLayout returns is queued as a LayoutBatchEvent for this
        // layout's id.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(IPTVBoss.getLayoutManager()
                .addSourceToLayout(source, layout, true, false, -1, false, false),
                new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
        IPTVBoss.getConfig().setM3UFetchingEnabled(true);

        // Starts the XC server in this JVM; base is set only afterwards, once the reserved port is
        // in use.
        IPTVBoss.runHeadlessXCServer(false);
        base = "http://127.0.0.1:" + port;
        // The first sync made USER1; give it the layout and its M3U output
        BossUpdateUserResponse user1 = IPTVBoss.getXCServer().getAdminService().updateUser(1,
                new BossUpdateUserRequest("USER1", "", true, List.of(layout.getLayoutId()), true, List.of()));
        // USER1's first login entry carries the password every player request below uses.
        user1Password = user1.xcLoginEntries().getFirst().password();
    }

    /**
     * Stops the XC server and both upstream hosts with no delay; the temporary folders are left on
     * disk.
     */
    @AfterAll
    static void stop() {
        IPTVBoss.stopXC();
        upstream.stop(0);
        backupHost.stop(0);
    }

    /**
     * Order(1) so that it sees the original three channels and the News category before other
     * tests rename it or add News Three.
     */
    @Test
    @Order(1)
    void playerLogsInListsTheLayoutAndIsRedirectedToTheStream() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String login = "?username=USER1&password=" + user1Password;
        // auth is 1 for valid credentials; a wrong password gets HTTP 403 rather than an auth of
        // 0.
        assertEquals(1, json(get(client, "/player_api.php" + login)).path("user_info").path("auth").asInt());
        assertEquals(403, get(client, "/player_api.php?username=USER1&password=wrong").statusCode());

        JsonNode categories = json(get(client, "/player_api.php" + login + "&action=get_live_categories"));
        assertEquals(List.of("News", "Sports"), List.of(categories.get(0).path("category_name").asText(),
                categories.get(1).path("category_name").asText()));
        JsonNode streams = json(get(client, "/player_api.php" + login + "&action=get_live_streams"));
        assertEquals(3, streams.size());
        // Keeps the stream_id of the entry named News One; if none matched the id stays empty and
        // the redirect path becomes /.ts.
        String streamId = "";
        for (JsonNode stream : streams) {
            streamId = "News One".equals(stream.path("name").asText()) ? stream.path("stream_id").asText() : streamId;
        }

        // The server answers with a 302 to the upstream URL instead of relaying the stream, so the
        // Location must equal the playlist's own URL.
        HttpResponse<String> redirect = get(client, "/live/USER1/" + user1Password + "/" + streamId + ".ts");
        assertEquals(302, redirect.statusCode());
        assertEquals(streamsUrl + "news1.ts", redirect.headers().firstValue("Location").orElse(""));
        assertEquals(403, get(client, "/live/USER1/wrong/" + streamId + ".ts").statusCode());

        HttpResponse<String> m3u = get(client, "/get.php" + login + "&type=m3u_plus&output=ts");
        assertEquals(200, m3u.statusCode());
        assertTrue(m3u.body().contains("Sport One"));
        // xmltv.php serves the written EPG output and nothing before it exists
        assertEquals(403, get(client, "/xmltv.php" + login).statusCode());
        // Writing the file by hand at output/<configured EPG name> is enough for xmltv.php to
        // serve it unchanged.
        Path epg = Path.of(IPTVBoss.getMainFolder(), "output", IPTVBoss.getConfig().getEpgFileName());
        Files.writeString(epg, "<tv></tv>");
        assertEquals("<tv></tv>", get(client, "/xmltv.php" + login).body());

        // Requests are logged without their passwords
        String log;
        // Takes the first file in the logs folder whose name starts with XCServer.
        try (var files = Files.list(Path.of(IPTVBoss.getMainFolder(), "logs"))) {
            log = Files.readString(files.filter(p -> p.getFileName().toString().startsWith("XCServer")).findFirst().orElseThrow());
        }
        // The password segment of a logged path is masked as ***, and the request with the wrong
        // password does not appear with its password.
        assertTrue(log.contains("request=/live/USER1/***/" + streamId + ".ts"));
        assertFalse(log.contains("/USER1/wrong/"));
        assertFalse(log.contains(user1Password));
    }

    /**
     * Writes guides into a temporary custom folder with cloud folders and checks which file
     * xmltv.php picks, first the universal guide and then the layout's own. The finally block
     * turns the custom-output and own-guide flags off again; the output and cloud folders set here
     * are not reset.
     */
    @Test
    void xmltvServesTheGuidesFromTheFoldersTheEpgWriterWritesThemTo() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String login = "/xmltv.php?username=USER1&password=" + user1Password;
        // Backslashes become forward slashes and a trailing slash is added, so the folder can be
        // used as an output directory on any platform.
        String folder = Files.createTempDirectory("guides").toString().replace('\\', '/') + "/";
        // The universal guide with the Universal EPG dialog's custom output folder and cloud folder
        IPTVBoss.getConfig().setOutputDirectory(folder);
        IPTVBoss.getConfig().setCloudFolder("/Universal/");
        IPTVBoss.getConfig().setUseCustomOutputDirectory(true);
        // A null layout writes the universal guide, which lands in the custom folder under the
        // cloud folder's name, Universal.
        IPTVBoss.getEpgWriter().writeEpg(null);
        Path universal = Path.of(folder, "Universal", IPTVBoss.getConfig().getEpgFileName());
        assertEquals(Files.readString(universal), get(client, login).body());

        // A layout saved with its own guide, custom output folder and cloud folder
        Layout layout = IPTVBoss.getLayoutManager().getLayouts().getFirst();
        // Own guide, custom folder and cloud folder /Main/, so the writer puts Main.xml under
        // <folder>/Main.
        layout.setOutputLayoutEpg(true);
        layout.setUseCustomOutputDirectory(true);
        layout.setOutputDirectory(folder);
        layout.setCloudFolder("/Main/");
        IPTVBoss.getDatabase().updateLayout(layout);
        try {
            IPTVBoss.getEpgWriter().writeEpg(layout);
            // Overwriting the universal guide with an empty tv element means a served body
            // containing "<channel id=" can only have come from the layout's guide.
            Files.writeString(universal, "<tv></tv>");
            String served = get(client, login).body();
            assertTrue(served.contains("<channel id="), served);
            assertEquals(Files.readString(Path.of(folder, "Main", "Main.xml")), served);
        } finally {
            layout.setOutputLayoutEpg(false);
            layout.setUseCustomOutputDirectory(false);
            IPTVBoss.getDatabase().updateLayout(layout);
            IPTVBoss.getConfig().setUseCustomOutputDirectory(false);
        }
    }

    /**
     * Order(2) so that the console's first-run setup is still available; tests that run later sign
     * in through signInAsAdmin.
     */
    @Test
    @Order(2)
    void consoleCreatesTheFirstAdminSignsInAndAddsAUser() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // With no admin configured, boss.php serves the create-administrator page.
        assertTrue(get(browser, "/boss.php").body().contains("Create administrator"));
        // Setup takes the username, the password and section PIN each with a confirmation, and it
        // also signs this client in.
        JsonNode setup = json(post(browser, "/boss.php/auth/setup", "", "{\"username\":\"admin\",\"password\":\""
                + PASSWORD + "\",\"passwordConfirmation\":\"" + PASSWORD
                + "\",\"sectionPin\":\"123456\",\"sectionPinConfirmation\":\"123456\"}"));
        assertEquals("ok", setup.path("status").asText());
        // Once an admin exists, a second setup answers 409 Conflict.
        assertEquals(409, post(browser, "/boss.php/auth/setup", "", "{\"username\":\"other\",\"password\":\""
                + PASSWORD + "\",\"passwordConfirmation\":\"" + PASSWORD
                + "\",\"sectionPin\":\"654321\",\"sectionPinConfirmation\":\"654321\"}").statusCode());

        // A separate cookie jar gives a fresh session for the login checks.
        HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(401, post(other, "/boss.php/auth/login", "", "{\"username\":\"admin\",\"password\":\"nope\"}").statusCode());
        // A successful login returns the CSRF token that later writes must echo in
        // X-XC-CSRF-Token.
        String csrf = json(post(other, "/boss.php/auth/login", "",
                "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}")).path("csrfToken").asText();
        assertTrue(get(other, "/boss.php").body().contains("/xcserver/boss.js"));
        assertEquals(200, get(other, "/xcserver/auth.js").statusCode());

        // Unlocking with the PIN returns a token for the PIN-locked sections, sent in
        // X-XC-Section-Unlock-Token.
        String unlock = json(post(other, "/boss.php/auth/unlock", csrf, "{\"pin\":\"123456\"}")).path("token").asText();
        // Creating a user needs both the CSRF token and the unlock token; the body gives the new
        // user layout 1 and a credential for source 1.
        HttpRequest create = HttpRequest.newBuilder(URI.create(base + "/boss.php/admin/users"))
                .header("X-XC-CSRF-Token", csrf).header("X-XC-Section-Unlock-Token", unlock)
                .POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"alice\",\"layoutIds\":[1],"
                        + "\"credentials\":[{\"sourceId\":1,\"enabled\":true}]}")).build();
        HttpResponse<String> created = other.send(create, HttpResponse.BodyHandlers.ofString());
        assertEquals(201, created.statusCode(), created.body());
        // The generated password is in the first login entry, and it works on the player API at
        // once.
        String password = json(created).path("xcLoginEntries").get(0).path("password").asText();
        assertEquals(1, json(get(other, "/player_api.php?username=alice&password=" + password))
                .path("user_info").path("auth").asInt());
    }

    /**
     * Reads server settings, saves new ones and regenerates a user's M3U, all behind the PIN lock.
     */
    @Test
    void consoleReadsAndSavesServerSettingsAndOutputsAUsersM3u() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String csrf = signInAsAdmin(browser);
        assertEquals(401, get(browser, "/boss.php/admin/server-settings").statusCode()); // the section is PIN-locked
        String unlock = json(post(browser, "/boss.php/auth/unlock", csrf, "{\"pin\":\"123456\"}")).path("token").asText();
        HttpRequest.Builder settings = HttpRequest.newBuilder(URI.create(base + "/boss.php/admin/server-settings"))
                .header("X-XC-Section-Unlock-Token", unlock);
        // The GET carries only the unlock token; reads do not need the CSRF token.
        JsonNode read = MAPPER.readTree(browser.send(settings.build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals("http://127.0.0.1", read.path("serverUrl").asText());
        assertTrue(read.path("serverInfoOverrideActive").asBoolean());
        assertFalse(read.path("serverUrlEditable").asBoolean());

        // The sync times are cleaned on save: " 03:00" is trimmed, "" is dropped, and "15:30" is
        // kept, giving ["03:00","15:30"] and the config text "03:00,15:30".
        String update = "{\"serverUrl\":\"http://example.test\",\"includePortInUrl\":false,"
                + "\"syncTimes\":[\" 03:00\",\"\",\"15:30\"],\"consoleEditIdleMinutes\":9}";
        // copy() keeps the shared builder free of this PUT; the same update without a CSRF token
        // is rejected with 403.
        assertEquals(403, browser.send(settings.copy().PUT(HttpRequest.BodyPublishers.ofString(update)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode()); // no CSRF token
        JsonNode saved = MAPPER.readTree(browser.send(settings.header("X-XC-CSRF-Token", csrf)
                .PUT(HttpRequest.BodyPublishers.ofString(update)).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(List.of("03:00", "15:30"), List.of(saved.path("syncTimes").get(0).asText(),
                saved.path("syncTimes").get(1).asText()));
        assertEquals("03:00,15:30", IPTVBoss.getConfig().getServersSyncTimes());
        assertEquals(9, IPTVBoss.getConfig().getConsoleEditIdleMinutes());
        // server_info.json keeps the URL and include-port
        assertEquals("http://127.0.0.1", saved.path("serverUrl").asText());
        assertTrue(saved.path("includePortInUrl").asBoolean());
        assertEquals(1, saved.path("warnings").size());

        // The output is what get.php serves (named with the user once there are two users)
        Files.deleteIfExists(Path.of(IPTVBoss.getMainFolder(), "output", "Main.m3u"));
        Files.deleteIfExists(Path.of(IPTVBoss.getMainFolder(), "output", "Main_USER1.m3u"));
        String getPhp = "/get.php?username=USER1&password=" + user1Password + "&type=m3u_plus&output=ts";
        assertEquals(403, get(browser, getPhp).statusCode());
        // Asking the console to regenerate user 1's M3U brings get.php back, and the reply lists
        // layout 1 as generated.
        HttpResponse<String> m3u = browser.send(HttpRequest.newBuilder(URI.create(base
                        + "/boss.php/admin/users/1/m3u-output")).header("X-XC-CSRF-Token", csrf)
                .header("X-XC-Section-Unlock-Token", unlock).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, m3u.statusCode(), m3u.body());
        assertEquals(1, json(m3u).path("m3uGeneratedLayouts").get(0).asInt());
        assertTrue(get(browser, getPhp).body().contains("Sport One"));
    }

    /**
     * Adds, lists and deletes a sync schedule, reads one inserted run-history row, and reads user
     * activity.
     */
    @Test
    void consoleManagesSyncSchedulesAndReadsRunHistoryAndUserActivity() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String csrf = signInAsAdmin(browser);
        assertEquals(401, get(browser, "/boss.php/admin/sync-schedules").statusCode()); // Server Settings' PIN lock
        String unlock = json(post(browser, "/boss.php/auth/unlock", csrf, "{\"pin\":\"123456\"}")).path("token").asText();
        HttpRequest.Builder schedules = HttpRequest.newBuilder(URI.create(base + "/boss.php/admin/sync-schedules"))
                .header("X-XC-Section-Unlock-Token", unlock).header("X-XC-CSRF-Token", csrf);
        // Times are given out of order; the list below returns them sorted as ["02:00","23:30"].
        HttpResponse<String> added = browser.send(schedules.copy().POST(HttpRequest.BodyPublishers.ofString(
                "{\"name\":\"Nightly\",\"times\":[\"23:30\",\"02:00\"],\"enabled\":true,\"syncEpgs\":false,\"sourceIds\":[1]}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, added.statusCode(), added.body());
        int id = json(added).path("id").asInt();
        HttpResponse<String> collision = browser.send(schedules.copy().POST(HttpRequest.BodyPublishers.ofString(
                "{\"name\":\"Close\",\"times\":[\"02:15\"]}")).build(), HttpResponse.BodyHandlers.ofString());
        // 02:15 is rejected because it falls within 29 minutes of Nightly's 02:00.
        assertEquals(400, collision.statusCode()); // within 29 minutes of Nightly's 02:00
        JsonNode listed = MAPPER.readTree(browser.send(schedules.copy().GET().build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(1, listed.size());
        assertEquals("[\"02:00\",\"23:30\"]", listed.get(0).path("times").toString());
        assertEquals("[1]", listed.get(0).path("sourceIds").toString()); // the dialog's actions are kept
        assertFalse(listed.get(0).path("syncEpgs").asBoolean());
        // The next run must fall within the next 24 hours (86,400,000 ms).
        long next = listed.get(0).path("nextRunAt").asLong();
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 86_400_000L);

        // The run-history row is inserted straight through the repository, so no sync has to run;
        // its schedule id is the one just created.
        new io.github.mivivia.iptvboss.database.SyncRunHistoryRepository(IPTVBoss.getDatabase()).insert(
                new io.github.mivivia.iptvboss.database.SyncRunHistory(0, id, "Nightly", "run-1", "manual-schedule", "dev",
                        System.currentTimeMillis() - 5_000L, System.currentTimeMillis(), "SUCCESS",
                        true, true, true, true, 1, 0, 0, 0, 0, 1, ""));
        JsonNode history = MAPPER.readTree(browser.send(HttpRequest.newBuilder(URI.create(base
                + "/boss.php/admin/sync-run-history?scheduleId=" + id)).header("X-XC-Section-Unlock-Token", unlock).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        assertEquals("run-1", history.get(0).path("runId").asText());
        assertEquals(1, history.get(0).path("epgSkippedCount").asInt());

        // Deleting the schedule by id leaves an empty list.
        assertEquals(200, browser.send(HttpRequest.newBuilder(URI.create(base + "/boss.php/admin/sync-schedules/" + id))
                .header("X-XC-Section-Unlock-Token", unlock).header("X-XC-CSRF-Token", csrf).DELETE().build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals("[]", browser.send(schedules.copy().GET().build(), HttpResponse.BodyHandlers.ofString()).body());

        // One playback is recorded for user 1 directly in the activity store.
        IPTVBoss.getXCServer().getUserActivityStore().recordPlayback(1, System.currentTimeMillis(), "live", "News One", "7");
        JsonNode activity = json(get(browser, "/boss.php/admin/user-activity")); // the section has no PIN lock
        assertTrue(activity.findValuesAsText("lastPlayedName").contains("News One"));
        // A client with no session gets 401, even though the section needs no PIN.
        assertEquals(401, get(HttpClient.newHttpClient(), "/boss.php/admin/user-activity").statusCode());
    }

    /**
     * Checks keyed access to /api/v1/users: a missing key, a read-only key, and a revoked key.
     */
    @Test
    void usersApiNeedsAKeyWithTheRightScope() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        assertEquals(401, get(client, "/api/v1/users").statusCode());
        ServerReloadApiKeyStore keys = IPTVBoss.getXCServer().getReloadApiKeyStore();
        // A key that has only the users:read scope.
        String reader = keys.createExternalKey("reader", List.of("users:read"), 0L).secret();
        HttpResponse<String> list = client.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/users"))
                .header("Authorization", "Bearer " + reader).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, list.statusCode());
        assertTrue(json(list).path("items").findValuesAsText("userName").contains("USER1"));

        // The same key sent in X-API-Key instead of a Bearer header is accepted for reading, but a
        // POST needs a write scope and fails with 403 and code insufficient_scope.
        HttpResponse<String> write = client.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/users"))
                .header("X-API-Key", reader).POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"bob\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(403, write.statusCode());
        assertEquals("insufficient_scope", json(write).path("code").asText());

        // A revoked key is refused with 401.
        ServerReloadApiKeyStore.RotationResult revoked = keys.createExternalKey("gone", List.of("users:read"), 0L);
        keys.revoke(revoked.keyId());
        assertEquals(401, client.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/users"))
                .header("X-API-Key", revoked.secret()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /**
     * Creates keys through the console with an expiry in the past and one in the future, checks
     * how /api/v1/users treats each, and checks that the list reports both expiries.
     */
    @Test
    void consoleKeysKeepTheExpiryTheyAreCreatedWith() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String csrf = signInAsAdmin(browser);
        String unlock = json(post(browser, "/boss.php/auth/unlock", csrf, "{\"pin\":\"123456\"}")).path("token").asText();
        HttpRequest.Builder keys = HttpRequest.newBuilder(URI.create(base + "/boss.php/admin/api-keys"))
                .header("X-XC-Section-Unlock-Token", unlock).header("X-XC-CSRF-Token", csrf);
        // "timed" repeated 16 times gives the 80-character name.
        long now = System.currentTimeMillis(); // the keys' names are 80 characters long, as the Create Key form allows
        // The first expiry lies one minute in the past, so its key is refused with 401; the second
        // lies one hour ahead, so its key is accepted with 200.
        for (long expiresAt : new long[]{now - 60_000L, now + 3_600_000L}) {
            String secret = MAPPER.readTree(browser.send(keys.copy().POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + "timed".repeat(16) + "\","
                    + "\"scopes\":[\"users:read\"],\"expiresAt\":" + expiresAt + "}")).build(), HttpResponse.BodyHandlers.ofString()).body()).path("secret").asText();
            assertEquals(expiresAt < now ? 401 : 200, browser.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/users"))
                    .header("X-API-Key", secret).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        }
        JsonNode listed = MAPPER.readTree(browser.send(keys.copy().GET().build(), HttpResponse.BodyHandlers.ofString()).body());
        // findValuesAsText returns the expiries as text, so the expected longs are compared as
        // strings.
        assertTrue(listed.findValuesAsText("expiresAt").containsAll(List.of("" + (now - 60_000L), "" + (now + 3_600_000L))));
    }

    /**
     * Makes a create fail with a taken name and follows the recorded operation through retry and
     * dismiss.
     */
    @Test
    void userOperationsListAFailedApiCallThatRetryAndDismissActOn() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String csrf = signInAsAdmin(browser);
        String unlock = json(post(browser, "/boss.php/auth/unlock", csrf, "{\"pin\":\"123456\"}")).path("token").asText();
        // A key with users:write, so the failure comes from the taken name and not from a missing
        // scope.
        String writer = IPTVBoss.getXCServer().getReloadApiKeyStore().createExternalKey("w", List.of("users:write"), 0L).secret();
        // The error text expected for the taken name; operationOn finds the operation row by it.
        String nobody = "A user named USER1 already exists."; // a create under a taken name fails, it does not wait as if busy
        // Creating USER1 again fails with 422; the Idempotency-Key ties the call to one recorded
        // operation.
        assertEquals(422, browser.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/users")).header("X-API-Key", writer)
                .header("Idempotency-Key", "duplicate").POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"USER1\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(401, get(browser, "/boss.php/admin/api-operations").statusCode()); // the API Keys section's PIN lock

        // The row is marked failed and its JSON has no encryptedPayload field.
        JsonNode failed = operationOn(browser, unlock, nobody);
        assertEquals("failed", failed.path("state").asText());
        assertFalse(failed.has("encryptedPayload"));
        String path = "/boss.php/admin/api-operations/" + failed.path("id").asText();
        // A retry answers 200 and fails again, which shows in a later updatedAt.
        assertEquals(200, post(browser, path + "/retry", csrf, "", unlock).statusCode());
        assertTrue(operationOn(browser, unlock, nobody).path("updatedAt").asLong() > failed.path("updatedAt").asLong()); // failed again
        // After a dismiss the row is gone, and dismissing it again gives 409.
        assertEquals(200, post(browser, path + "/dismiss", csrf, "", unlock).statusCode());
        assertNull(operationOn(browser, unlock, nobody));
        assertEquals(409, post(browser, path + "/dismiss", csrf, "", unlock).statusCode());
    }

    /**
     * Plants a current remote sync lock held by another run and checks that it blocks Reload until
     * the console's force clear deletes it.
     */
    @Test
    void forceClearDeletesTheRemoteSyncLockThatBlocksSyncAndReload() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String csrf = signInAsAdmin(browser);
        String unlock = json(post(browser, "/boss.php/auth/unlock", csrf, "{\"pin\":\"123456\"}")).path("token").asText();
        useInTestDropbox(true);
        long now = System.currentTimeMillis();
        // A lock held by another run that expires ten minutes (600,000 ms) from now, so the server
        // treats it as current.
        remoteLock = "{\"lockType\":\"shared-write\",\"scope\":\"sync\",\"ownerType\":\"nogui\",\"token\":\"other-run\","
                + "\"createdAt\":" + now + ",\"expiresAt\":" + (now + 600_000L) + ",\"host\":\"other-pc\"}";
        try {
            assertTrue(json(get(browser, "/boss.php/data")).path("syncActionLockState").path("recoveryAvailable").asBoolean());
            assertEquals(409, consoleAction(browser, csrf, unlock, "reload").statusCode());
            // The force clear reaches the imitation Dropbox's delete_v2, which sets remoteLock to
            // null.
            assertEquals(200, consoleAction(browser, csrf, unlock, "forceClearRemoteSyncLock").statusCode());
            assertNull(remoteLock);
            assertFalse(json(get(browser, "/boss.php/data")).path("syncActionLockState").path("recoveryAvailable").asBoolean());
        } finally {
            useInTestDropbox(false);
        }
    }

    /**
     * Uses a separate BossAdminSecurity stored in a temporary file, so the server's admin is not
     * affected.
     */
    @Test
    void secondFactorAcceptsOneStepOfDriftUsesRecoveryCodesOnceAndEndsAChallengeAfterFiveMisses() throws Exception {
        BossAdminSecurity security = new BossAdminSecurity(Files.createTempDirectory("admin").resolve("admin.json"));
        assertTrue(security.createFirstAdmin("admin", PASSWORD, "123456"));
        BossAdminSecurity.TotpEnrollment enrollment = security.beginTotpEnrollment(PASSWORD);
        // The manual key is Base32 with spaces for reading; removing them gives the raw TOTP
        // secret.
        byte[] key = new Base32().decode(enrollment.manualKey().replace(" ", ""));
        // TOTP steps are 30 seconds long, so the step number is the current time in ms divided by
        // 30,000.
        long step = System.currentTimeMillis() / 30_000L;
        // A code two steps ahead is refused, and enableTotp returns null; the code for the current
        // step enables TOTP and returns the recovery codes.
        assertNull(security.enableTotp(enrollment.token(), BossAdminSecurity.totp(key, step + 2)));
        List<String> codes = security.enableTotp(enrollment.token(), BossAdminSecurity.totp(key, step)).codes();

        String challenge = security.beginMfaChallenge(PASSWORD, false).token();
        // The code for the same step is refused a second time; a code one step ahead is accepted.
        assertEquals(BossAdminSecurity.SecondFactorStatus.INVALID_CODE,
                security.verifySecondFactor(challenge, BossAdminSecurity.totp(key, step)).status()); // reused
        assertTrue(security.verifySecondFactor(challenge, BossAdminSecurity.totp(key, step + 1)).valid());

        // A recovery code signs in once and the remaining count drops by one.
        assertTrue(security.verifySecondFactor(security.beginMfaChallenge(PASSWORD, false).token(), codes.get(0)).valid());
        assertEquals(codes.size() - 1, security.recoveryCodesRemaining());
        // On this challenge the reused recovery code is the first miss and the four "000000" tries
        // make five. After that even the unused codes.get(1) is refused, because the challenge
        // itself has ended.
        String locked = security.beginMfaChallenge(PASSWORD, false).token();
        assertEquals(BossAdminSecurity.SecondFactorStatus.INVALID_CODE,
                security.verifySecondFactor(locked, codes.get(0)).status()); // already used
        for (int i = 0; i < 4; i++) {
            assertEquals(BossAdminSecurity.SecondFactorStatus.INVALID_CODE,
                    security.verifySecondFactor(locked, "000000").status());
        }
        assertEquals(BossAdminSecurity.SecondFactorStatus.CHALLENGE_INVALID_OR_EXPIRED,
                security.verifySecondFactor(locked, codes.get(1)).status());
    }

    /**
     * Changes the upstream playlist and the database directly, then checks that Start Sync, Reload
     * Server and the reload-from-cloud request each change what player_api.php serves.
     */
    @Test
    void consoleSyncAndReloadRefreshWhatThePlayerApiServes() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String csrf = signInAsAdmin(browser);
        String unlock = json(post(browser, "/boss.php/auth/unlock", csrf, "{\"pin\":\"123456\"}")).path("token").asText();
        String login = "/player_api.php?username=USER1&password=" + user1Password;
        assertFalse(get(browser, login + "&action=get_live_streams").body().contains("News Three"));

        // The appended entry is fetched by the next sync, since the /list.m3u handler reads the
        // playlist field on each call.
        playlist += "#EXTINF:-1 tvg-id=\"news3\" group-title=\"News\",News Three\n" + streamsUrl + "news3.ts\n";
        // Start Sync answers 202, and the change shows up later, so awaitServed polls for it.
        assertEquals(202, consoleAction(browser, csrf, unlock, "sync").statusCode()); // Start Sync
        awaitServed(browser, login + "&action=get_live_streams", "News Three");

        // Reload Server serves what the desktop program wrote into the shared database meanwhile
        try (java.sql.Connection connection = IPTVBoss.getDatabase().getConnection();
             java.sql.Statement statement = connection.createStatement()) {
            // Renames the News group in the layout's groups table directly; executeUpdate must
            // report exactly one changed row.
            assertEquals(1, statement.executeUpdate("UPDATE LAYOUTGROUPS1 SET NAME = 'Headlines' WHERE NAME = 'News'"));
        }
        assertEquals(202, consoleAction(browser, csrf, unlock, "reload").statusCode()); // Reload Server
        awaitServed(browser, login + "&action=get_live_categories", "Headlines");
        // and so does the reload that a desktop program asks for after it changed the database
        try (java.sql.Connection connection = IPTVBoss.getDatabase().getConnection();
             java.sql.Statement statement = connection.createStatement()) {
            assertEquals(1, statement.executeUpdate("UPDATE LAYOUTGROUPS1 SET NAME = 'Bulletins' WHERE NAME = 'Headlines'"));
        }
        // The reload-from-cloud request is sent without an unlock token and still answers 202.
        assertEquals(202, post(browser, "/boss.php/admin/reload-from-cloud", csrf, "").statusCode());
        awaitServed(browser, login + "&action=get_live_categories", "Bulletins");
    }

    /**
     * Adds a user whose name has a dollar sign and checks that its own M3U file is written, served
     * by get.php, and removed when the user is deleted.
     */
    @Test
    void aUserNameWithADollarSignGetsItsOwnM3uAndTakesItAlongWhenDeleted() throws Exception {
        XCAdminService admin = IPTVBoss.getXCServer().getAdminService();
        admin.listUsers().stream().skip(1).forEach(user -> admin.deleteUser(user.userNumber())); // the free tier's 2 users
        BossAddUserResponse added = admin.addUser(new BossAddUserRequest("A$1", "", true, List.of(1), true, List.of()));
        // With two users the file is Main_<user>.m3u, so this user's file is Main_A$1.m3u.
        Path m3u = Path.of(IPTVBoss.getMainFolder(), "output", "Main_A$1.m3u");
        assertTrue(Files.isRegularFile(m3u));
        // The dollar sign goes into the query string unencoded and the login still succeeds.
        assertEquals(200, get(HttpClient.newHttpClient(), "/get.php?username=A$1&password="
                + added.xcLoginEntries().getFirst().password() + "&type=m3u_plus&output=ts").statusCode());
        admin.deleteUser(added.userNumber());
        assertFalse(Files.exists(m3u));
    }

    /**
     * Writes the layout's M3U into a temporary custom folder with cloud folder /iptv/ and checks
     * that get.php still serves it; the finally block puts the custom flag and cloud folder back.
     */
    @Test
    void getPhpServesTheM3uWrittenToACustomFolderWithACloudFolder() throws Exception {
        Layout layout = IPTVBoss.getLayoutManager().getLayouts().getFirst();
        Path custom = Files.createTempDirectory("custom-output");
        layout.setUseCustomOutputDirectory(true);
        layout.setOutputDirectory(custom.toString());
        layout.setCloudFolder("/iptv/");
        IPTVBoss.getDatabase().updateLayout(layout); // as the layout's output settings save it
        try {
            IPTVBoss.getM3UWriter().write(layout, false);
            HttpResponse<String> m3u = get(HttpClient.newHttpClient(),
                    "/get.php?username=USER1&password=" + user1Password + "&type=m3u_plus&output=ts");
            assertEquals(200, m3u.statusCode());
            assertTrue(m3u.body().contains("Sport One"));
        } finally {
            layout.setUseCustomOutputDirectory(false);
            layout.setCloudFolder("/");
            IPTVBoss.getDatabase().updateLayout(layout);
        }
    }

    /**
     * Builds a cloud backup without the user "linked" and a link backup with it. It then restores
     * from the link twice: while the cloud copy is older than the link, and after it becomes
     * newer. A rejected or failing link must leave the user count as it was.
     */
    @Test
    @Order(Integer.MAX_VALUE) // last: it replaces the database
    void linkRestoreReplacesTheRunningServersDatabaseUnlessTheCloudHoldsANewerBackupAndABadLinkLeavesItAsItWas() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String csrf = signInAsAdmin(browser);
        String link = "https://127.0.0.1:" + backupHost.getAddress().getPort() + "/backup.zip";
        // Without an unlock token the request is refused with 401.
        assertEquals(401, linkRestore(browser, csrf, "", link).statusCode()); // the Link Restore section's PIN lock
        String unlock = json(post(browser, "/boss.php/auth/unlock", csrf, "{\"pin\":\"123456\"}")).path("token").asText();
        IPTVBoss.getConfig().setDbBackupEnabled(true);
        useInTestDropbox(true);

        XCAdminService admin = IPTVBoss.getXCServer().getAdminService();
        admin.listUsers().stream().skip(1).forEach(user -> admin.deleteUser(user.userNumber())); // the free tier's 2 users
        // syncTime 1000 goes into the cloud backup, and cloudBackupTime names that backup with the
        // same time.
        IPTVBoss.getDatabase().addNewVariable("syncTime", "1000"); // as an upload to the cloud records it
        cloudBackup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup().toPath();
        cloudBackupTime = 1000L;
        // The user "linked" exists only in the backup served by link, which is made after syncTime
        // is raised to 2000.
        BossAddUserResponse linked = admin.addUser(new BossAddUserRequest("linked", "", true, List.of(1), false, List.of()));
        IPTVBoss.getDatabase().updateVariable("syncTime", "2000");
        backupFile = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup().toPath();
        admin.deleteUser(linked.userNumber());
        int users = admin.listUsers().size();

        // A plain http link is refused at once with 400.
        assertEquals(400, linkRestore(browser, csrf, unlock, link.replace("https:", "http:")).statusCode());
        // A link to a missing file is accepted, then ends in the failed state with the user count
        // unchanged.
        assertEquals("failed", awaitLinkRestore(browser, csrf, unlock, link.replace("backup", "missing")).path("state").asText());
        assertEquals(users, admin.listUsers().size());

        // The cloud backup's time 1000 is older than the link's 2000, so the link's database is
        // used and "linked" can log in.
        JsonNode restored = awaitLinkRestore(browser, csrf, unlock, link); // the older cloud backup leaves it
        assertEquals("succeeded", restored.path("state").asText(), restored.toString());
        String login = "/player_api.php?username=linked&password=" + linked.xcLoginEntries().getFirst().password();
        awaitServed(browser, login, "\"auth\":1");
        // Now the cloud backup's time 3000 is newer, so the cloud copy, made before "linked" was
        // added, wins and that user's login gets 403.
        cloudBackupTime = 3000L;
        assertEquals("succeeded", awaitLinkRestore(browser, csrf, unlock, link).path("state").asText());
        assertEquals(403, get(browser, login).statusCode()); // a newer cloud backup replaces it
    }

    /** Points the server's Dropbox at the in-test one on upstream, or turns it off. */
    private static void useInTestDropbox(boolean enabled) {
        // Both Dropbox URL properties point at upstream, even when Dropbox is being turned off.
        System.setProperty("iptvboss.dropbox.apiUrl", "http://127.0.0.1:" + upstream.getAddress().getPort());
        System.setProperty("iptvboss.dropbox.contentUrl", "http://127.0.0.1:" + upstream.getAddress().getPort());
        IPTVBoss.getConfig().setDropboxAccessToken("test-token");
        IPTVBoss.getConfig().setDropboxEnabled(enabled);
        // The cloud provider is rebuilt so that the new properties, token and enabled flag take
        // effect.
        IPTVBoss.reloadCloudProvider();
    }

    /** Posts a Link Restore and returns its final status once it is no longer running. */
    private static JsonNode awaitLinkRestore(HttpClient browser, String csrf, String unlock, String link) throws Exception {
        // The POST must be accepted with 202; the restore runs on while this method polls the
        // status endpoint.
        assertEquals(202, linkRestore(browser, csrf, unlock, link).statusCode());
        JsonNode status;
        int polls = 0;
        // Polls every 100 ms while restoreInProgress is true, up to 600 polls (about a minute),
        // and returns the last status even if it is still running.
        do {
            Thread.sleep(100);
            status = json(browser.send(HttpRequest.newBuilder(URI.create(base + "/boss.php/admin/link-restore"))
                    .header("X-XC-Section-Unlock-Token", unlock).build(), HttpResponse.BodyHandlers.ofString()));
        } while (status.path("restoreInProgress").asBoolean() && ++polls < 600);
        return status;
    }

    /**
     * The link goes into a JSON body as backupUrl; an empty unlock token is sent as an empty
     * header.
     */
    private static HttpResponse<String> linkRestore(HttpClient browser, String csrf, String unlock, String link) throws Exception {
        return post(browser, "/boss.php/admin/link-restore", csrf, "{\"backupUrl\":\"" + link + "\"}", unlock);
    }

    /** An https host on 127.0.0.1 with a new self-signed certificate, which this JVM is told to trust. */
    private static HttpsServer trustedHttpsHost() throws Exception {
        // The PKCS12 store goes in a new temporary folder, so each run makes a new key pair.
        Path store = Files.createTempDirectory("xc-tls").resolve("host.p12");
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .inheritIO().start().waitFor());
        // The store is opened with the same password it was created with, which also protects the
        // key.
        KeyStore keys = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust is built from the same store, so the self-signed certificate is its own trust
        // anchor.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // The context becomes the JVM default, so code in this process that uses the default
        // context trusts this host.
        SSLContext.setDefault(tls);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    /**
     * Posts a console button's action as a form field, with both the CSRF token and the unlock
     * token.
     */
    private static HttpResponse<String> consoleAction(HttpClient browser, String csrf, String unlock, String action) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(base + "/boss.php/action")).header("X-XC-CSRF-Token", csrf)
                .header("X-XC-Section-Unlock-Token", unlock).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("action=" + action)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sleeps 100 ms before each request and tries up to 300 times (about 30 seconds), stopping as
     * soon as the body contains the expected text. On failure the message names the path, the
     * expected text and the last body.
     */
    private static void awaitServed(HttpClient client, String path, String expected) throws Exception {
        String body = "";
        for (int i = 0; i < 300 && !body.contains(expected); i++) {
            Thread.sleep(100);
            body = get(client, path).body();
        }
        assertTrue(body.contains(expected), path + " does not serve " + expected + ": " + body);
    }

    /** Signs the browser in as the console admin (made here when no earlier test made it) and returns its CSRF token. */
    private static String signInAsAdmin(HttpClient browser) throws Exception {
        BossAdminSecurity security = IPTVBoss.getXCServer().getBossAdminSecurity();
        if (!security.isConfigured()) {
            assertTrue(security.createFirstAdmin("admin", PASSWORD, "123456"));
        }
        return json(post(browser, "/boss.php/auth/login", "",
                "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}")).path("csrfToken").asText();
    }

    /** The User Operations row that names this text (its target or its error), or null. */
    private static JsonNode operationOn(HttpClient browser, String unlock, String target) throws Exception {
        for (JsonNode operation : json(browser.send(HttpRequest.newBuilder(URI.create(base + "/boss.php/admin/api-operations"))
                .header("X-XC-Section-Unlock-Token", unlock).build(), HttpResponse.BodyHandlers.ofString())).path("operations")) {
            if (operation.toString().contains(target)) {
                return operation;
            }
        }
        return null;
    }

    /**
     * Sends a plain GET to base plus path and returns the body as text.
     */
    private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Posts with an empty unlock token.
     */
    private static HttpResponse<String> post(HttpClient client, String path, String csrf, String body) throws Exception {
        return post(client, path, csrf, body, "");
    }

    /**
     * Both token headers are sent on every post, as empty values when the caller has none.
     */
    private static HttpResponse<String> post(HttpClient client, String path, String csrf, String body, String unlock) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .header("X-XC-CSRF-Token", csrf).header("X-XC-Section-Unlock-Token", unlock).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Parses a response body as JSON; a body that is not JSON makes readTree throw.
     */
    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }
}

/*
 * Runs the program's Dropbox backup path against a local HTTP server that answers Dropbox API
 * paths and keeps uploaded files in memory. The handler and the tests share two pieces of state:
 * the file map, keyed by Dropbox path, and a forced status that overrides every answer. Setup
 * points both Dropbox URLs at the server, starts the headless runtime, configures Dropbox with a
 * token and reloads the cloud provider. Each test starts with no files and no forced status.
 */
package io.github.mivivia.iptvboss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudReadFailureKind;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Cloud database backups with Dropbox as the provider, against an in-test Dropbox API that keeps the uploaded files. */
class CloudBackupTest {

    /**
     * Uploads store their raw request bytes here, and listing, download and delete read from it,
     * so the map plays the part of the remote folder tree.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /**
     * Any value other than 0 replaces the status of every reply, including the token check. It is
     * volatile because the server thread reads it while test threads set it.
     */
    private static volatile int forcedStatus;
    private static HttpServer server;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", CloudBackupTest::dropbox);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("iptvboss.dropbox.apiUrl", base);
        System.setProperty("iptvboss.dropbox.contentUrl", base);
        HeadlessRuntime.start();
        Config config = IPTVBoss.getConfig();
        config.setDatabaseSyncProvider(DatabaseSyncProvider.DROPBOX);
        config.setDropboxEnabled(true);
        config.setDbBackupEnabled(true);
        // This is the token the handler's Authorization check accepts; any other bearer value gets
        // 401.
        config.setDropboxAccessToken("test-token");
        IPTVBoss.reloadCloudProvider();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        // Without this, one test's uploads would show up in another test's listings and lock
        // checks.
        FILES.clear();
        forcedStatus = 0;
    }

    private static String arg(String json, String name) {
        // Finds the first string field with this name, so {"path": "/Sync/a.zip"} gives
        // /Sync/a.zip. With no match it gives "".
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void dropbox(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String endpoint = exchange.getRequestURI().getPath();
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        // The path is read from the Dropbox-API-Arg header when it is present, otherwise from the
        // JSON body.
        String path = arg(header != null ? header : new String(body, StandardCharsets.UTF_8), "path");
        byte[] reply = "{}".getBytes();
        // A forced status wins first; otherwise the request gets 200 only with the expected bearer
        // token.
        int status = forcedStatus != 0 ? forcedStatus
                : "Bearer test-token".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
        if (status == 200) {
            switch (endpoint) {
                case "/2/files/upload" -> FILES.put(path, body);
                case "/2/files/list_folder" -> {
                    StringBuilder entries = new StringBuilder();
                    // Lists every stored key under the folder, named relative to it: for path
                    // /Sync, the key /Sync/a.zip lists as a.zip.
                    FILES.keySet().stream().filter(file -> file.startsWith(path + "/")).forEach(file -> entries
                            .append(entries.isEmpty() ? "" : ",").append("{\"name\":\"").append(file.substring(path.length() + 1)).append("\"}"));
                    // An empty folder answers 409 path/not_found, the same as a folder that does
                    // not exist.
                    status = entries.isEmpty() ? 409 : 200;
                    reply = (entries.isEmpty() ? "{\"error_summary\":\"path/not_found/\"}"
                            : "{\"entries\":[" + entries + "],\"has_more\":false}").getBytes();
                }
                case "/2/files/download" -> {
                    // Missing files get 409 with a not_found summary instead of a body.
                    reply = FILES.get(path);
                    status = reply == null ? 409 : 200;
                    reply = reply == null ? "{\"error_summary\":\"path/not_found/\"}".getBytes() : reply;
                }
                // Deleting an unknown path gives 409; the reply body stays {}.
                case "/2/files/delete_v2" -> status = FILES.remove(path) == null ? 409 : 200;
                default -> status = 404;
            }
        }
        // The reply length is sent as the content length, so every reply, even {}, goes out in
        // full.
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static boolean hasLayout(String name) {
        return IPTVBoss.getLayoutManager().getLayouts().stream().anyMatch(layout -> layout.getName().equals(name));
    }

    @Test
    void dropboxBackupIsPushedListedAndPulledBackOnRefresh() throws Exception {
        assertInstanceOf(DropboxUtil.class, IPTVBoss.getCloudProviderUtil());
        HeadlessRuntime.addLayout("Pushed");
        File snapshot = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
        // The timestamp keeps each run's backup name distinct.
        String name = "IPTVBossSync-" + System.currentTimeMillis() + ".zip";
        IPTVBoss.getCloudProviderUtil().uploadFile(snapshot, "/Sync/", name, null, null, null);

        CloudListResult listing = IPTVBoss.getCloudProviderUtil().listFiles("/Sync/");
        assertTrue(listing.success());
        assertTrue(listing.entries().contains("/Sync/" + name), listing.entries().toString());
        assertArrayEquals(Files.readAllBytes(snapshot.toPath()), FILES.get("/Sync/" + name));

        // This layout exists only locally after the push, so its absence after the pull shows the
        // refresh restored the uploaded snapshot.
        HeadlessRuntime.addLayout("MadeAfterPush");
        IPTVBoss.CloudRefreshResult pulled = IPTVBoss.checkSyncStatusWithOutcome(true, false);
        assertTrue(pulled.successful(), pulled.warningMessage());
        assertTrue(hasLayout("Pushed"));
        assertFalse(hasLayout("MadeAfterPush"));
    }

    @Test
    void cloudBackupDecisionFollowsTheSharedSyncLock() {
        SharedWriteLockManager locks = new SharedWriteLockManager();
        // FILES is empty here, so no remote lock exists yet.
        assertTrue(IPTVBoss.evaluateCloudBackupDecision(null).allowed(), "no lock: allowed");

        assertTrue(locks.writeCanonicalRemoteLock(locks.createSharedSyncLockRecord("nogui", "other-run")));
        assertFalse(IPTVBoss.evaluateCloudBackupDecision(null).allowed(), "another sync holds the lock");
        assertTrue(IPTVBoss.evaluateCloudBackupDecision("other-run").allowed(), "the lock's own run may publish");
        assertFalse(IPTVBoss.evaluateCloudBackupDecision("lost-run").allowed(), "a run that lost the lock may not");

        // This record's times lie one and two minutes in the past, which the decision must treat
        // as expired.
        long past = System.currentTimeMillis() - 60_000L;
        assertTrue(locks.writeCanonicalRemoteLock(new LockRecord(1, "shared-write", "sync", "nogui", "sync", "stale-run",
                past - 60_000L, past, "other-host", "", "", null, "")));
        assertTrue(IPTVBoss.evaluateCloudBackupDecision(null).allowed(), "an expired lock does not block");

        // With status 500 the lock cannot be read, and an unknown state must refuse the backup.
        forcedStatus = 500;
        assertFalse(IPTVBoss.evaluateCloudBackupDecision(null).allowed(), "unknown lock state blocks");
    }

    @Test
    void dropboxReadFailuresAreClassified() {
        assertTrue(IPTVBoss.getCloudProviderUtil().listFiles("/Missing/").success(), "a missing folder lists as empty");
        // Every call now gets 401, which must be classed as an authentication failure.
        forcedStatus = 401;
        CloudListResult unauthorized = IPTVBoss.getCloudProviderUtil().listFiles("/Sync/");
        assertEquals(CloudReadFailureKind.AUTHENTICATION, unauthorized.failureKind());
        assertFalse(IPTVBoss.getCloudProviderUtil().downloadFile("/Sync/none.zip", IPTVBoss.getMainFolder() + "none.zip").success());
    }
}

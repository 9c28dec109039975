/*
 * Starts the XC server in-process on a fresh temporary main folder whose server_info.json fixes
 * the port. It then calls player_api.php and expects a bootstrap_required answer, together with
 * the ready line and the listening line in the IPTVBoss and XCServer logs.
 */
package io.github.mivivia.iptvboss;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** XCServerHeadlessMain's start on a fresh main folder. */
class XCServerHeadlessStartTest {

    @Test
    void serverStartsOnAFreshMainFolderListensOnLoopbackAsksForARestoreAndLogsIt() throws Exception {
        Path home = Files.createTempDirectory("iptvboss-xcstart");
        int port;
        // A free port is taken from a socket that is closed again before the server binds to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(home.resolve("server_info.json"),
                "{\"server_url\":\"http://127.0.0.1\",\"server_port\":" + port + ",\"include_port\":true}");
        // Set before initializeServerProcess so the process uses the temporary folder as its main
        // folder.
        System.setProperty("iptvboss.home", home.toString());
        HeadlessBootstrap.initializeServerProcess(new String[0]);
        IPTVBoss.runHeadlessXCServer(false);
        try {
            String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                    + "/player_api.php?username=a&password=b")).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(body.contains("\"bootstrap_required\""), body);
            assertTrue(StartupTest.log(home, "IPTVBoss").contains("IPTVBoss xcserver process ready | sources=0"));
            assertTrue(StartupTest.log(home, "XCServer").contains("listening on 127.0.0.1:" + port + " | state=BOOTSTRAP_REQUIRED"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            IPTVBoss.stopXC();
        }
    }
}

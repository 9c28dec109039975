/*
 * Covers settings jobs on a headless runtime started once for the class: switching themes,
 * emailing a user a login expiry notice through a one-message SMTP responder on loopback, and the
 * free tier's source limit and offline licence activation. addSource repeats the steps of adding a
 * custom source, without a sync. The runtime is shared, so sources added by one test count toward
 * the free-tier limit in another. For that reason the free-tier test tops the source count up to
 * two instead of assuming a count.
 */
package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.EmailTemplate;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import jakarta.mail.internet.AddressException;
import org.eclipse.angus.mail.util.MailConnectException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The settings jobs on a headless runtime: theme, a user's login by email, and the free tier's limits. */
class IPTVBossSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        HeadlessRuntime.start();
    }

    /**
     * Creates the source row, then its category and channel tables, then registers it with the
     * source manager without syncing it.
     */
    private static Source addSource(String name) {
        Source source = IPTVBoss.getDatabase().addNewSource(name, "custom", "", "", "", "2026-01-01 00:00:00", false, false, "",
                false, 2, "", false, 0, 0, "", "", "0x0000ffff", "0x00ffffff", false, false, false, "", false, false, false, "", "");
        IPTVBoss.getDatabase().createCategoriesTable(source);
        IPTVBoss.getDatabase().createChannelsTable(source);
        IPTVBoss.getSourceManager().addSource(source, false);
        return source;
    }

    /** A one-message SMTP responder on 127.0.0.1: answers the dialogue and hands back the DATA it got. */
    private static CompletableFuture<String> smtpServer(ServerSocket server) {
        // Runs on the common pool; accept blocks until the mail client connects, so the responder
        // has to be started before sendMessage is called.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept(); PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.US_ASCII);
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
                StringBuilder data = new StringBuilder();
                // An SMTP client waits for the 220 greeting before it sends its first command.
                out.print("220 test\r\n");
                out.flush();
                for (String line; (line = in.readLine()) != null; ) {
                    // Uppercased so commands match whatever case the client sends.
                    String command = line.toUpperCase();
                    if (command.startsWith("DATA")) {
                        out.print("354 go\r\n");
                        out.flush();
                        // The message body is read up to the line holding a single dot, and each
                        // line is kept with a newline; the 250 sent after this loop accepts the
                        // message.
                        for (String body; (body = in.readLine()) != null && !body.equals("."); ) data.append(body).append('\n');
                    }
                    // Every command except QUIT gets 250, which covers the greeting, MAIL, RCPT
                    // and the end of DATA.
                    out.print(command.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                    out.flush();
                    if (command.startsWith("QUIT")) break;
                }
                return data.toString();
            } catch (Exception e) {
                // Wrapped so that the future completes exceptionally, and received.get fails
                // instead of waiting out its timeout.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void themeSwitchSetsTheStylesheetAndSavesTheChoice() throws Exception {
        // Switches the theme and also stores its name in the config, as the assertion after next
        // checks.
        IPTVBoss.updateTheme(Theme.DARK);
        assertEquals(Theme.DARK, IPTVBoss.getTheme());
        assertTrue(IPTVBoss.getStyleSheet().endsWith("/dark.css"));
        assertEquals("DARK", IPTVBoss.getConfig().getTheme());
        // The stylesheet is a URL string, so it is opened as a URL to read the dark sheet's text.
        try (var css = URI.create(IPTVBoss.getStyleSheet()).toURL().openStream()) {
            assertTrue(new String(css.readAllBytes(), StandardCharsets.UTF_8).contains("light.css")); // dark builds on light
        }
        // Passing null sets the light theme.
        IPTVBoss.setStyleSheet(null);
        assertEquals(Theme.LIGHT, IPTVBoss.getTheme());
        assertTrue(IPTVBoss.getStyleSheet().endsWith("/light.css"));
    }

    @Test
    void emailsAUserTheirLoginAndRefusesAnEmptyAddressOrAFailedSend() throws Exception {
        Source source = addSource("MailSource");
        User user = IPTVBoss.getSourceManager().addNewUser(); // as Manage Users > Add User
        // The new user holds one credential for each source; this picks the one for MailSource.
        User.Credential credential = user.getCredentials().stream().filter(c -> c.getSourceId() == source.getSourceId()).findFirst().orElseThrow();
        credential.setExpiry(1893585600L); // 2030-01-02 12:00 UTC
        EmailTemplate template = IPTVBoss.getSourceManager().getEmailTemplate("expiry_notice.txt");
        // Loading a template leaves the template directory holding the other notice file too.
        assertTrue(new File(IPTVBoss.getEmailTemplateDirectory(), "expired_notice.txt").isFile());
        // Checks that the placeholders are there before sending, so the later no-brace check shows
        // that each one was replaced.
        for (String placeholder : new String[]{"{sourcename}", "{username}", "{expirydate}"}) {
            assertTrue((template.getSubject() + template.getMessage()).contains(placeholder), placeholder);
        }
        // Port 0 on loopback with a backlog of 1 is enough for the single connection the send
        // makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IPTVBoss.setJavaMailXUtil(new JavaXMailUtil("boss@example.test", "pw", "Boss", "127.0.0.1", server.getLocalPort()));
            CompletableFuture<String> received = smtpServer(server);
            user.setEmailAddress("viewer@example.test");
            IPTVBoss.getJavaXMailUtil().sendMessage(template, user, credential, "expiry");
            // Waits up to 10 seconds for the responder to hand back the DATA it received.
            String mail = received.get(10, TimeUnit.SECONDS);
            assertTrue(mail.contains("To: viewer@example.test"), mail);
            assertTrue(mail.contains("Subject: Your MailSource subscription expires soon"), mail);
            assertTrue(mail.contains("Hello " + user.getUserName() + ",") && mail.contains("2030-01-02"), mail);
            assertFalse(mail.contains("{"), mail);
            // Only a successful send marks the credential's notice as sent.
            assertTrue(credential.isSentExpiryNotice());

            // Reset so that the refused sends below can show they leave the flag unset.
            credential.setSentExpiryNotice(false);
            user.setEmailAddress("");
            // An empty address fails before any connection is made, so no responder is needed for
            // this call.
            assertThrows(AddressException.class, () -> IPTVBoss.getJavaXMailUtil().sendMessage(template, user, credential, "expiry"));
            assertFalse(credential.isSentExpiryNotice());
        }
        int closedPort; // a send that fails (nothing listens) reaches the caller and the notice stays unsent
        // The port comes from a socket that is closed straight away, so nothing is listening on it
        // when the send tries to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        IPTVBoss.setJavaMailXUtil(new JavaXMailUtil("boss@example.test", "pw", "Boss", "127.0.0.1", closedPort));
        user.setEmailAddress("viewer@example.test");
        assertThrows(MailConnectException.class, () -> IPTVBoss.getJavaXMailUtil().sendMessage(template, user, credential, "expiry"));
        assertFalse(credential.isSentExpiryNotice());
    }

    @Test
    void freeTierRefusesOutputWithAThirdSourceAndActivationFailsOffline() {
        // Without pro membership, the limit is two sources.
        assertFalse(IPTVBoss.getBossAuthorization().isProMember());
        assertEquals(2, IPTVBoss.getBossAuthorization().getMaxSources());
        while (IPTVBoss.getSourceManager().getSources().size() < 2) addSource("Free" + IPTVBoss.getSourceManager().getSources().size());
        // A layout with only a file name is enough to make the writer attempt output.
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), "FreeTier");
        layout.setM3uFileName("FreeTier.m3u");
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        IPTVBoss.getM3UWriter().write(layout, true);
        // The writer records an output attempt time when it is allowed to write; a value above 0
        // shows this write went ahead.
        long allowed = layout.getLastOutputAttemptAt();
        assertTrue(allowed > 0);

        addSource("Third");
        IPTVBoss.getM3UWriter().write(layout, true);
        // With three sources the time does not change, so the writer stopped before recording an
        // attempt.
        assertEquals(allowed, layout.getLastOutputAttemptAt());

        IPTVBoss.getConfig().setToken("TEST-KEY-1234");
        // A failed activation leaves the validation token unset or blank and the source limit at
        // two.
        IPTVBoss.activateIPTVBossPro(); // the licence server is out of reach
        assertTrue(IPTVBoss.getConfig().getValidationToken() == null || IPTVBoss.getConfig().getValidationToken().isBlank());
        assertFalse(IPTVBoss.isIPTVBossProMember());
        assertEquals(2, IPTVBoss.getBossAuthorization().getMaxSources());
    }
}

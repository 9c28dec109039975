/*
 * Checks RegexAiService against a local HttpServer that answers in the Gemini API's reply shape,
 * found through the iptvboss.gemini.baseUrl property. The model handler counts each request, takes
 * one injected status from the failures queue if any, and otherwise builds regex lines from the
 * channel names in the prompt. The counter shows how many calls reached the server, which is how
 * the refusal and retry tests prove what was sent. A separate slow endpoint tests the HTTP
 * client's timeout.
 */
package io.github.mivivia.iptvboss.services.regexai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import io.github.mivivia.iptvboss.services.regexai.http.ApacheHttpClientFacade;
import io.github.mivivia.iptvboss.services.regexai.http.HttpClientConfig;
import io.github.mivivia.iptvboss.services.regexai.http.HttpStatusException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Regex suggestions through RegexAiService against an in-test server that answers in Gemini's shape. */
class RegexAiServiceTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Each model request polls one status from here; when the queue is empty, the request is
     * answered normally.
     */
    private static final Queue<Integer> failures = new ConcurrentLinkedQueue<>();
    /**
     * Counts every request that reaches the model context, including failed ones.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1beta/models/", exchange -> {
            requests.incrementAndGet();
            // The prompt is read from contents[0].parts[0].text of the request JSON.
            String prompt = JSON.readTree(exchange.getRequestBody()).at("/contents/0/parts/0/text").asText();
            Integer failure = failures.poll();
            // A queued failure wins. Otherwise the request succeeds only when its query starts
            // with "key=", so the key must be sent as a query parameter.
            int status = failure != null ? failure : exchange.getRequestURI().getQuery().startsWith("key=") ? 200 : 400;
            byte[] body = (status == 200 ? answer(prompt) : "{\"error\":{\"code\":" + status + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Sleeps three seconds before sending headers with no body (length -1), to outlast the
        // client's timeout.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(3_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Set after start so that the bound ephemeral port is known.
        System.setProperty("iptvboss.gemini.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Builds the reply from the channel names in the prompt: the league word they start with and their zone. */
    private static String answer(String prompt) {
        Matcher names = Pattern.compile("Channel Name List: (.*)").matcher(prompt);
        // Takes the first name from the "Channel Name List: " line. For the fixture that is "NFL
        // 01: Bears vs Lions 12/25 1:00 PM ET", giving league "NFL" and zone "ET".
        String first = names.find() ? names.group(1).split(", ")[0] : "";
        String league = first.split(" ")[0];
        String zone = first.substring(first.lastIndexOf(' ') + 1);
        // One key=value line per field, for example eventNameRegex=^NFL \d+: (.+?) \d{1,2}/.
        String text = String.join("\n", "eventNameRegex=^" + league + " \\d+: (.+?) \\d{1,2}/", "eventDateRegex=(\\d{1,2}/\\d{1,2})",
                "eventTimeRegex=(\\d{1,2}:\\d{2} [AP]M)", "eventDateFormats=M/d", "eventTimeFormats=h:mm a", "eventTimezone=" + zone);
        ObjectNode reply = JSON.createObjectNode();
        // Nests the text as candidates[0].content.parts[0].text.
        reply.putArray("candidates").addObject().putObject("content").putArray("parts").addObject().put("text", text);
        return reply.toString();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        System.clearProperty("iptvboss.gemini.baseUrl");
    }

    private static final List<String> CHANNELS = List.of("NFL 01: Bears vs Lions 12/25 1:00 PM ET", "NFL 02: Jets @ Bills 12/26 8:15 PM ET");
    private static final RegexAiProviderConfig GEMINI = new RegexAiProviderConfig(RegexAiProviderType.GEMINI, "k1", "gemini-2.5-flash");

    @Test
    void suggestsRegexesBuiltFromTheChannelNamesSent() throws IOException {
        RegexAiSuggestion suggestion = new RegexAiService().getRegexSuggestion(CHANNELS, GEMINI);
        assertTrue(suggestion.hasAnyValidField());
        // The regex was built from the first name and is applied to the second one, so it has to
        // generalise: it captures the text between "NFL 02: " and " 12/".
        Matcher title = Pattern.compile(suggestion.getValue(RegexAiField.EVENT_NAME_REGEX)).matcher(CHANNELS.get(1));
        assertTrue(title.find());
        assertEquals("Jets @ Bills", title.group(1));
        assertEquals("ET", suggestion.getValue(RegexAiField.EVENT_TIMEZONE));
        assertTrue(suggestion.getFieldErrors().isEmpty(), suggestion.getFieldErrors().toString());
    }

    @Test
    void providerConfigNeedsAKeyAndTheServiceRefusesWithoutOne() {
        assertFalse(new RegexAiProviderConfig(RegexAiProviderType.OPENROUTER, "   ", "m").isConfigured());
        assertFalse(new RegexAiProviderConfig(null, null, null).isConfigured());
        // A null provider type defaults to Gemini, and the key is trimmed to "k".
        RegexAiProviderConfig trimmed = new RegexAiProviderConfig(null, " k ", null);
        assertTrue(trimmed.isConfigured());
        assertEquals(RegexAiProviderType.GEMINI, trimmed.providerType());
        assertEquals("k", trimmed.apiKey());

        int before = requests.get();
        RegexAiService service = new RegexAiService();
        IOException noKey = assertThrows(IOException.class, () -> service.getRegexSuggestion(CHANNELS, new RegexAiProviderConfig(RegexAiProviderType.GEMINI, "", "")));
        assertTrue(noKey.getMessage().contains("API key is not configured"));
        assertThrows(IOException.class, () -> service.getRegexSuggestion(CHANNELS)); // no settings loaded: no key
        assertThrows(IOException.class, () -> service.getRegexSuggestion(List.of(" ", ""), GEMINI));
        // None of the three refusals sent a request to the server.
        assertEquals(before, requests.get());
    }

    @Test
    void retriesRateLimitsAndServerErrorsButNotRejections() throws IOException {
        RegexAiService service = new RegexAiService();
        int before = requests.get();
        // The first call gets 429 and the retry gets 503; the third attempt succeeds, hence three
        // requests.
        failures.add(429);
        failures.add(503);
        assertTrue(service.getRegexSuggestion(CHANNELS, GEMINI).hasAnyValidField());
        assertEquals(before + 3, requests.get());

        // A 401 is thrown at once, with no retry: only one more request.
        failures.add(401);
        HttpStatusException rejected = assertThrows(HttpStatusException.class, () -> service.getRegexSuggestion(CHANNELS, GEMINI));
        assertEquals(401, rejected.getStatusCode());
        assertEquals(before + 4, requests.get());
    }

    @Test
    void theHttpClientGivesUpOnAServerSlowerThanItsReadTimeout() {
        ApacheHttpClientFacade http = new ApacheHttpClientFacade(new HttpClientConfig(1_000, 500, 4, true, null));
        long start = System.nanoTime();
        assertThrows(SocketTimeoutException.class, () -> http.get("http://127.0.0.1:" + server.getAddress().getPort() + "/slow", null));
        // The limit is under the server's three-second sleep, so the client gave up instead of
        // waiting for the reply.
        assertTrue(System.nanoTime() - start < 2_500_000_000L);
    }
}

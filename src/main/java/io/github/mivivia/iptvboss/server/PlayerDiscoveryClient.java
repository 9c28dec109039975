/*
 * Posts the server URL and lifetime to the configured discovery endpoint and reads back a short
 * code and expiry. It hands these to the caller's register function, which records the code and
 * returns what the player is shown. Every failure path, from missing configuration to an unusable
 * reply, yields an empty Optional instead of an exception.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Function;

/**
 * Reserves a pairing short code at the player discovery service (set with IPTVBOSS_PLAYER_DISCOVERY_URL), so a
 * player can find this server from the code alone. Without a discovery service, or when it fails, it returns empty
 * and the caller issues a local code.
 */
class PlayerDiscoveryClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String endpoint;
    /**
     * Connecting is capped at 5 seconds, and each request is further capped at 10 seconds below.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    PlayerDiscoveryClient() {
        this(System.getenv("IPTVBOSS_PLAYER_DISCOVERY_URL"));
    }

    PlayerDiscoveryClient(String endpoint) {
        // Null becomes empty, which create treats as having no discovery service.
        this.endpoint = endpoint == null ? "" : endpoint.trim();
    }

    Optional<PlayerPairingStore.Generated> create(String serverUrl, int minutes,
                                                 Function<PlayerPairingStore.Candidate, PlayerPairingStore.Generated> register) {
        if (endpoint.isEmpty() || serverUrl == null || serverUrl.isBlank()) {
            return Optional.empty();
        }
        JsonNode reply;
        try {
            String payload = MAPPER.createObjectNode().put("server_url", serverUrl)
                    .put("expires_in_minutes", minutes).toString();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload)).build(), HttpResponse.BodyHandlers.ofString());
            // Any status outside 200 to 299 counts as unavailable; for example 204 passes, while
            // 301 or 500 return empty.
            if (response.statusCode() / 100 != 2) {
                return Optional.empty();
            }
            reply = MAPPER.readTree(response.body());
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Player discovery unavailable: " + e.getMessage(), LogLevel.INFO);
            return Optional.empty();
        }
        // A reply without a non-blank short_code is treated the same as a failure.
        String code = reply.path("short_code").asText("");
        if (code.isBlank()) {
            return Optional.empty();
        }
        long expiresAt;
        try {
            expiresAt = Instant.parse(reply.path("expires_at").asText()).toEpochMilli();
        } catch (Exception e) {
            // When expires_at is missing or not an ISO instant, the expiry is computed locally;
            // for example, 15 minutes gives now plus 900000 ms.
            expiresAt = System.currentTimeMillis() + minutes * 60_000L;
        }
        return Optional.of(register.apply(new PlayerPairingStore.Candidate(code, expiresAt)));
    }
}

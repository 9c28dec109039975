/*
 * Builds the user_info and server_info JSON objects that Xtream Codes players receive, and formats
 * the layout suffix used in stream ids. buildUserInfo reads the layout's source ids from the
 * database once. It uses that same set both to ask XCUserExpiryPolicy for an expiry in epoch
 * seconds and to pick the lowest connection limit among the user's credentials. buildServerInfo
 * takes the host and scheme from XCUserLinkBuilder's base URL and the port from the configuration.
 * The only shared state is a UTC formatter, so time_now agrees with timezone "UTC" and
 * timestamp_now.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;

/** The user_info / server_info blocks of the Xtream Codes API and the layout suffix of stream ids. */
final class XCMetadataSupport {
    /**
     * Fixed to UTC so the formatted time_now matches the "UTC" timezone reported beside it,
     * whatever the JVM's default zone is.
     */
    private static final DateTimeFormatter TIME_NOW = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneOffset.UTC);

    private XCMetadataSupport() {
    }

    /** Stream ids are the layout channel id followed by the layout id in four digits. */
    static String getLayoutNumber(int layoutId) {
        // Pads only, never truncates: layout 7 gives "0007", while layout 12345 gives "12345",
        // five digits.
        return String.format("%04d", layoutId);
    }

    static ObjectNode buildUserInfo(ObjectMapper mapper, Map<String, String> requestParams, User user, Layout layout) {
        Set<Integer> sourceIds = IPTVBoss.getDatabase().getLayoutSourceIds(layout.getLayoutId());
        String expiry = XCUserExpiryPolicy.expiryForSources(user, sourceIds);
        // A null expiry means no expiry and the user stays Active. Otherwise the value is read as
        // epoch seconds, and a value below the current second marks the user Expired.
        boolean expired = expiry != null && Long.parseLong(expiry) < Instant.now().getEpochSecond();
        ObjectNode userInfo = mapper.createObjectNode();
        // Echoes the credentials the player sent. The username falls back to the stored user name
        // and the password falls back to an empty string when the request lacks them.
        userInfo.put("username", requestParams.getOrDefault("username", user.getUserName()));
        userInfo.put("password", requestParams.getOrDefault("password", ""));
        userInfo.put("message", "");
        userInfo.put("auth", 1);
        userInfo.put("status", expired ? "Expired" : "Active");
        userInfo.put("exp_date", expiry);
        userInfo.put("is_trial", "0");
        userInfo.put("active_cons", "0");
        // Computed from the same layout source set as the expiry, so both fields describe the same
        // credentials.
        userInfo.put("max_connections", maxConnections(user, sourceIds));
        userInfo.putArray("allowed_output_formats").add("m3u8").add("ts");
        return userInfo;
    }

    static ObjectNode buildServerInfo(ObjectMapper mapper) {
        String host = "";
        String protocol = "http";
        try {
            String base = XCUserLinkBuilder.baseUrl();
            if (!base.isBlank()) {
                URI uri = URI.create(base.contains("://") ? base : "http://" + base);
                host = uri.getHost() == null ? "" : uri.getHost();
                // A URL without a scheme keeps the default "http".
                protocol = uri.getScheme() == null ? protocol : uri.getScheme();
            }
        } catch (IllegalArgumentException ignored) {
            // An unparsable server URL leaves the host empty; players then keep the address they used.
        }
        Instant now = Instant.now();
        ObjectNode serverInfo = mapper.createObjectNode();
        serverInfo.put("url", host);
        // The port always comes from the configuration, even when the base URL names a different
        // one.
        serverInfo.put("port", Integer.toString(IPTVBoss.getConfig().getServerPort()));
        serverInfo.put("https_port", "");
        serverInfo.put("server_protocol", protocol);
        serverInfo.put("rtmp_port", "");
        serverInfo.put("timezone", "UTC");
        serverInfo.put("timestamp_now", now.getEpochSecond());
        serverInfo.put("time_now", TIME_NOW.format(now));
        return serverInfo;
    }

    /** The smallest connection limit among the user's enabled credentials for the layout's sources. */
    private static String maxConnections(User user, Set<Integer> sourceIds) {
        // MAX_VALUE is the marker for "no usable limit seen". Example: enabled credentials for the
        // layout's sources with limits "3", "Unknown" and " 2 " give 2. With no parsable limit the
        // result is "1".
        int lowest = Integer.MAX_VALUE;
        for (User.Credential credential : user.getCredentials()) {
            // Disabled credentials and credentials for sources outside this layout never affect
            // the limit.
            if (!credential.getEnabled() || !sourceIds.contains(credential.getSourceId())) {
                continue;
            }
            try {
                // Trimmed so padded numbers still count. A null limit raises a
                // NullPointerException, which the catch below treats like any unparsable text.
                lowest = Math.min(lowest, Integer.parseInt(credential.getMaxConnections().trim()));
            } catch (RuntimeException ignored) {
                // "Unknown" or empty limits do not count.
            }
        }
        return Integer.toString(lowest == Integer.MAX_VALUE ? 1 : lowest);
    }
}
